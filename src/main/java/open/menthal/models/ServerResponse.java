package open.menthal.models;

/**
 * The study server's status code for a batch of events, the row ids of that batch and the
 * server's messages about its objects.
 */
public class ServerResponse {
    private int respCode;
    private long[] listOfRowIds;
    private String[] listOfObjects = new String[0];

    public ServerResponse(int respCode, long[] listOfRowIds) {
        this.respCode = respCode;
        this.listOfRowIds = listOfRowIds;
    }

    public int getRespCode() {
        return respCode;
    }

    public long[] getListOfRowIds() {
        return listOfRowIds;
    }

    public String[] getListOfObjects() {
        return listOfObjects;
    }

    public void setListOfObjects(String[] listOfObjects) {
        this.listOfObjects = listOfObjects;
    }
}
