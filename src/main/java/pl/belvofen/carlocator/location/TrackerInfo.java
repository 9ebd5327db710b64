package pl.belvofen.carlocator.location;

/**
 * Plain holder of a label, code and start time; setters do not validate.
 */
public class TrackerInfo {
    public long startTime;
    public String label;
    public String code;

    public String getLabel() { return label; }
    public long getStartTime() { return startTime; }
    public String getCode() { return code; }

    public void setLabel(String value) { label = value; }
    public void setStartTime(long value) { startTime = value; }
    public void setCode(String value) { code = value; }
}
