// Stand-in for the storage service's Java API client (not served by any registry), written from
// this app's calls only. Protocol: /work/notes/PROTOCOL.md (a plain Jackson bean on the wire).
package net.bradalin.api.v2.resources;

import java.util.HashMap;

/** Permission flags of a mount participant, keyed by P.toString(). */
public class Permissions extends HashMap<String, Boolean> {
    public enum P {
        READ, COMMENT, WRITE, CREATE_LINK, CREATE_RECEIVER
    }
}
