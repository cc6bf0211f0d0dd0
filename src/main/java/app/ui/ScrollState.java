package app.ui;

// Rampa de velocidad del desplazamiento automatico de EdgeAutoScroller. Sube durante
// rampUpMillis desde startTime; tras la parada (lastTime) baja durante elapsedMillis.
public final class ScrollState {
    public long startTime;
    public long lastTime;
    /** Momento del ultimo paso de desplazamiento. */
    public long accumulatedTime;
    public int rampUpMillis;
    public int maxDurationMillis;
    public int elapsedMillis;
    /** Valor de la rampa al pararse. */
    public float value;
    /** Velocidades pedidas, en pixeles por milisegundo. */
    public float deltaX;
    public float deltaY;

    /** Valor de la rampa (0 a 1) en el instante t. */
    public float computeValue(long t) {
        if (t < startTime) {
            return 0.0f;
        }
        if (lastTime < 0 || t < lastTime) {
            return 0.5f * EdgeAutoScroller.clamp((t - startTime) / (float) rampUpMillis, 0.0f, 1.0f);
        }
        return (1.0f - value) + value * EdgeAutoScroller.clamp((t - lastTime) / (float) elapsedMillis, 0.0f, 1.0f);
    }
}
