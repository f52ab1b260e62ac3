/*
 * Callback interface that receives one ClientInfo event per call.
 */
package app.car.internal;

public interface EventListener {
    void onEvent(app.car.internal.ClientInfo event);
}
