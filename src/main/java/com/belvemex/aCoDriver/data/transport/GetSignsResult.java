/*
 * Holds a Mode, a Revision and a RoadSignTo list, all left unset, so Code starts at 0, which
 * decodes as Failed.
 */
package com.belvemex.aCoDriver.data.transport;

import java.util.List;

public class GetSignsResult extends OperationResult {
    public int Mode;
    public long Revision;
    public List<RoadSignTo> RoadSigns;

    public GetSignsResult() {
    }
}
