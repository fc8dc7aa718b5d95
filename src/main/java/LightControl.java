/*
 * Wraps DeviceControl to set light 0 to level 100.
 */
import com.nokia.mid.ui.DeviceControl;

public final class LightControl {
   private LightControl() {
   }

   public static final void flashLights() {
      DeviceControl.setLights(0, 100);
   }
}
