/* Stand-in for the platform's kd.bos.id.IDService: the id service object; ids come from ID's counter. */
package kd.bos.id;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return ID.genLongId();
    }
}
