/*
 * Request carrying a uuid and a boxed version. createRequest stores both unchanged, so a null
 * version stays null rather than becoming zero.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class RomSetVersionRequest extends CoreBaseRequest {

    public String uuid;
    public Integer version;

    public static RomSetVersionRequest createRequest(String uuid, Integer version) {
        RomSetVersionRequest romSetVersionRequest = new RomSetVersionRequest();

        romSetVersionRequest.uuid = uuid;
        romSetVersionRequest.version = version;

        return romSetVersionRequest;
    }
}
