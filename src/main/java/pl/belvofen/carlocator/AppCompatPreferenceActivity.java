/*
 * Routes a framework PreferenceActivity's content-view, menu, title and lifecycle calls through an
 * AppCompatDelegate, so AppCompat views and the support action bar work on a preference screen.
 * Every override goes through getDelegate, so one delegate serves the activity for its whole life.
 * onCreate installs the view factory and creates the delegate before the framework onCreate runs.
 * The teardown, post-create, resume and configuration hooks call super first and then the
 * delegate.
 */
package pl.belvofen.carlocator;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A {@link PreferenceActivity} which implements and proxies the necessary
 * calls to be used with AppCompat.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate on first use, with no AppCompatCallback, and reuses it afterwards. This
     * keeps every forwarded call on the same instance, whichever lifecycle method reaches it
     * first.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create( this,
                                                 null );
        }

        return delegate;
    }

    @Override
    public void addContentView( View view,
                                ViewGroup.LayoutParams params ) {
        // Content added through the delegate goes into AppCompat's own decor, which holds the
        // support action bar, instead of the framework window.
        getDelegate().addContentView( view, params );
    }

    /**
     * @return The {@link ActionBar} for the current Activity.
     */
    public ActionBar getAppCompatActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
        getDelegate().onConfigurationChanged( newConfig );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // AppCompat needs its view factory and delegate creation before super.onCreate, so that
        // views inflated from then on get their AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate( savedInstanceState );
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        getDelegate().onPostCreate( savedInstanceState );
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged( CharSequence title,
                                   int color ) {
        super.onTitleChanged( title, color );
        // Copying the title to the delegate keeps the support action bar's title in step with the
        // activity title.
        getDelegate().setTitle( title );
    }

    @Override
    public void setContentView( int layoutResID ) {
        getDelegate().setContentView( layoutResID );
    }

    @Override
    public void setContentView( View view ) {
        getDelegate().setContentView( view );
    }

    @Override
    public void setContentView( View view,
                                ViewGroup.LayoutParams params ) {
        getDelegate().setContentView( view, params );
    }
}
