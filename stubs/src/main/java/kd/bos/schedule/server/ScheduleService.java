/*
 * Stand-in for the platform's kd.bos.schedule.server.ScheduleService: the schedule plans and jobs
 * known to the scheduler. The host registers (and removes) their ids on the two daos.
 */
package kd.bos.schedule.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    private ScheduleService() {
    }

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static class ObjectFactory {

        private final ScheduleDao scheduleDao = new ScheduleDao();
        private final JobDao jobDao = new JobDao();

        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }

        public JobDao getJobDao() {
            return jobDao;
        }
    }

    /** Schedule plans by id. */
    public static class ScheduleDao {

        private final Set<String> ids = ConcurrentHashMap.newKeySet();

        public boolean existed(String scheduleId) {
            return ids.contains(scheduleId);
        }

        public void add(String scheduleId) {
            ids.add(scheduleId);
        }

        public void remove(String scheduleId) {
            ids.remove(scheduleId);
        }
    }

    /** Jobs by id. */
    public static class JobDao {

        private final Set<String> ids = ConcurrentHashMap.newKeySet();

        public boolean isExist(String jobId) {
            return ids.contains(jobId);
        }

        public void add(String jobId) {
            ids.add(jobId);
        }

        public void remove(String jobId) {
            ids.remove(jobId);
        }
    }
}
