/*
 * Holds every endpoint URL that the task classes copy into their url field in their constructors.
 * Each URL joins the server base, the "/api" prefix, a resource path and sometimes an action path,
 * and the joining happens once, when the class is initialized.
 */
package cynoto.android.crowdguard.WebServices;

public class EWebServiceStrings {

    // The system property "server.base.url" points the app at another server, such as the stand-in on this machine.
    public static final String SERVER_BASE_URL = System.getProperty("server.base.url", "https://server.example");
    public static final String API = "/api";
    public static final String AUTH = "/auth";
    public static final String EMERGENCIES = "/emergencies";
    public static final String MAP = "/map";
    public static final String JOIN = "/join";
    public static final String QUIT = "/quit";
    public static final String CREATE = "/create";
    public static final String CANCEL = "/cancel";
    public static final String RELATIVES = "/relatives";

    /**
     * These braced tokens are appended literally to some URLs, and nothing in this class replaces
     * them, so those constants still contain the braces.
     */
    public static final String EMERGENCY_ID = "{emergency_id}";
    public static final String RELATIVE_ID = "{RELATIVE_id}";

    /**
     * Example: with base B this evaluates to B + "/api/auth/send-registration-code".
     */
    public static final String SEND_REGISTRATION_CODE_TASK_URL = SERVER_BASE_URL+API+AUTH+"/send-registration-code";
    public static final String CHECK_REGISTRATION_CODE_TASK_URL = SERVER_BASE_URL+API+AUTH+"/check-registration-code";
    public static final String SEND_GCM_TOKEN_TASK_URL = SERVER_BASE_URL+API+AUTH+"/refresh-gcm";

    public static final String START_EMERGENCY_TASK_URL = SERVER_BASE_URL+API+EMERGENCIES+CREATE;
    public static final String STOP_EMERGENCY_TASK_URL = SERVER_BASE_URL+API+EMERGENCIES+CANCEL+EMERGENCY_ID;
    public static final String GET_ACTIVE_EMERGENCY_TASK_URL = SERVER_BASE_URL+API+EMERGENCIES+"/active-emergency";

    public static final String GET_EMERGENCY_MAP_TASK_URL = SERVER_BASE_URL+API+EMERGENCIES+MAP+EMERGENCY_ID;
    public static final String JOIN_EMERGENCY_TASK_URL = SERVER_BASE_URL+API+EMERGENCIES+JOIN+EMERGENCY_ID;
    public static final String QUIT_EMERGENCY_TASK_URL = SERVER_BASE_URL+API+EMERGENCIES+QUIT+EMERGENCY_ID;

    /**
     * The get and add constants are equal strings.
     */
    public static final String GET_RELATIVES_TASK_URL = SERVER_BASE_URL+API+RELATIVES;
    public static final String ADD_RELATIVE_TASK_URL = SERVER_BASE_URL+API+RELATIVES;
    public static final String DELETE_RELATIVE_TASK_URL = SERVER_BASE_URL+API+RELATIVES+RELATIVE_ID;


}
