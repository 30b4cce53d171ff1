/*
 * Contract for a service object that can be started, stopped and shut down.
 */
package com.belvemex.aCoDriver.data;

public interface IService {
    void shutdown();
    void start();
    void stop();
}
