/*
 * A task the car screen keeps in a field so it can post it with a delay and remove it again, as
 * KeypadCallback does with the controls' hide.
 */
package app.car.ui;

public interface DelayedTask extends Runnable {
}
