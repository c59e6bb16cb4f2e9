/*
 * Tests the singleton event bus: listeners are registered per event name, each fire reaches the
 * listeners of that name only, and unregistering stops delivery. Because the bus instance is
 * shared by every test, each test uses its own event names.
 */
package cn.soldevex.edu.client.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClClientEventBusTest {
    @Test
    public void registerFireUnregister() {
        List<String> got = new ArrayList<String>();
        // The listener returns 0 when the add succeeds, and ArrayList.add always returns true.
        ClClientEventListener l = (event, data) -> got.add(event + ":" + data) ? 0 : 1;
        ClClientEventBus bus = ClClientEventBus.getInstance();
        bus.registerEventListener("busTestEvent", l);
        // Registering the same listener twice still gives a single delivery per fire: the expected
        // list holds busTestEvent:1 only once.
        bus.registerEventListener("busTestEvent", l);
        bus.fireEvent("busTestEvent", "1");
        bus.fireEvent("busTestOther", "2");
        bus.unregisterEventListener("busTestEvent", l);
        // Unregistering from an event the listener never joined must not throw or affect other
        // registrations.
        bus.unregisterEventListener("busTestOther", l);
        bus.fireEvent("busTestEvent", "3");
        // "busTestOther:2" is absent because nothing listens on that name, and "3" is absent
        // because the listener was removed first.
        assertEquals("[busTestEvent:1]", got.toString());
    }

    @Test
    public void listenerUnregistersItselfDuringFire() {
        List<String> got = new ArrayList<String>();
        final ClClientEventBus bus = ClClientEventBus.getInstance();
        bus.registerEventListener("busTestSelf", new ClClientEventListener() {
            public int onClientEvent(String event, String data) {
                // Removes itself while the bus is delivering this same event.
                bus.unregisterEventListener(event, this);
                return 0;
            }
        });
        bus.registerEventListener("busTestSelf", (event, data) -> got.add(data) ? 0 : 1);
        bus.fireEvent("busTestSelf", "1");
        // The second listener still receives "1", so a removal during fire must neither skip the
        // remaining listeners nor throw.
        assertEquals("[1]", got.toString());
    }
}
