/* Stand-in for the Tapjoy SDK (an ad service, not rebuilt): a request that placement content makes. */
package com.tapjoy;

public interface TJActionRequest {
}
