package org.egret.runtime.component.device;

import org.egret.runtime.core.GameEngine;

/**
 * memory of the device as the runtime sees it.
 */
public class MemoryUsageInfo {

    /**
     * ask the engine to release the memory it can.
     */
    public static void trimMemory() {

        // The engine decides what is freed; this only forwards the request.
        GameEngine.trimMemory();
    }
}
