package com.g1.dcg.graph.stream;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class AbstractRestService {

  /**
   * Epoch date sent as the Expires header, so clients always treat the response as already stale.
   */
  private static final Date ALWAYS_EXPIRED = new Date(0);

  protected static Response asResponse(Object object) {
    //  build a response from the object by specifying a cache control for an immediate timeout
    CacheControl cacheControl = new CacheControl();
    cacheControl.setNoStore(true);
    cacheControl.setMustRevalidate(true);
    cacheControl.setNoCache(true);
    return Response.ok(object).header("Pragma", "no-cache")
        .expires(ALWAYS_EXPIRED).cacheControl(cacheControl).build();
  }

}
