// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. A plain Jackson bean: the JSON the client and the stand-in server exchange.
package net.bradalin.api.v2.resources;

import java.util.HashMap;

/** Permission flags of a mount participant, keyed by P.toString(). */
public class Permissions extends HashMap<String, Boolean> {
    public enum P {
        READ, COMMENT, WRITE, CREATE_LINK, CREATE_RECEIVER
    }
}
