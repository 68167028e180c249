/* Stand-in for the platform's HRDBUtil: runs one statement for each parameter row as a batch (see kd.bos.db.DB). */
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRDBUtil {

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return DB.executeBatch(route, sql, paramsList);
    }
}
