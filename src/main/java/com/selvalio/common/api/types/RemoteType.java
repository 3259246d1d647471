package com.selvalio.common.api.types;

/**
 * Marks the types that the SDK hands across its public API (the player's parcelables).
 */
public interface RemoteType {
}
