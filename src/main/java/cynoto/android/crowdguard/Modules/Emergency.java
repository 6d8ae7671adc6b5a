package cynoto.android.crowdguard.Modules;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used for storing emergencies details
 */
public class Emergency implements Serializable {
    /**
     * All timing and id values are kept as strings; countdown is parsed with Integer.parseInt when
     * an emergency starts, so a non-numeric value throws there.
     */
    public String id, user_id, state, countdown, timeout, start_time, end_time;
    public boolean finished;
    public String location;
    public User user;
    public List<User> helpers;
}
