/* Stand-in for the platform's DBRoute: names the database a statement goes to (all routes share one H2 database here). */
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

}
