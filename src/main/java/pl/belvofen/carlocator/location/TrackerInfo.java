package pl.belvofen.carlocator.location;

/**
 * Plain holder of a category's label, icon code and id; setters do not validate.
 */
public class TrackerInfo {
    public long id;
    public String label;
    public String code;

    public String getLabel() { return label; }
    public long getId() { return id; }
    public String getCode() { return code; }

    public void setLabel(String value) { label = value; }
    public void setId(long value) { id = value; }
    public void setCode(String value) { code = value; }
}
