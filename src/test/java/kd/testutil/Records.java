package kd.testutil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Seeds the stand-in store for the tests. */
public final class Records {

    private Records() {
    }

    /** Saves a new record of the entity with the given field name and value pairs and returns it. */
    public static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            dy.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(dy);
    }
}
