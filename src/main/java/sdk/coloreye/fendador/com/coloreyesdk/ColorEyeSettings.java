/*
 * An empty class with no state; its only constructor does nothing.
 */
package sdk.coloreye.fendador.com.coloreyesdk;

public class ColorEyeSettings {

    public ColorEyeSettings() {

    }
}
