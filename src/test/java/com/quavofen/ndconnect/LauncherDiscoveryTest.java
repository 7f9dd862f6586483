/*
 * The first test stores a paired plug, then runs CentralServiceDiscovery and announces the plug
 * until EventBus delivers a DeviceChangeEvent. It then checks the stored entry now holds the LAN
 * address. The second test feeds parseServicePacket the plug's packet and copies of it with single
 * bytes altered, and checks which ones are rejected with null.
 */
package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavofen.ndconnect.provider.StorageClass;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceStandIn;

/**
 * Background device state: the LAN discovery packet of the device stand-in reaches the
 * associated device's entry, and the discovery parser's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherDiscoveryTest {

	@Rule
	public final LauncherTestSupport.Plugs standIns = new LauncherTestSupport.Plugs();
	private DeviceStandIn device;
	/**
	 * Filled by onEvent while this object is registered with EventBus. The first change is the one
	 * checked.
	 */
	private final List<DeviceChangeEvent> changes = new ArrayList<DeviceChangeEvent>();

	public void onEvent(DeviceChangeEvent event) {
		changes.add(event);
	}

	@Before
	public void setUp() throws Exception {
		device = standIns.start("adminpass1");
		// Announcements are off, so packets go out only when the test calls announce.
		device.setAnnouncing(false);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
	}

	@Test
	public void discoveryPacketUpdatesAssociatedDevice() throws Exception {
		DeviceManager deviceManager = DeviceManager.getInstance(RuntimeEnvironment.getApplication());
		LauncherTestSupport.storePairedDevice(deviceManager, device, "admin");
		final int index = deviceManager.indexOfDevice(device.uuid());
		assertTrue(index != -1);
		// The stored entry starts unreachable, so the later true can only come from the announced
		// packet.
		assertTrue(!DeviceManager.associatedList.get(index).device.isLocalReachable());

		EventBus.getDefault().register(this);
		CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(RuntimeEnvironment.getApplication());
		discovery.register();
		discovery.startDiscovery();
		// Announces again each round until a change arrives, failing after 10000 ms.
		LauncherTestSupport.waitFor("a DeviceChangeEvent", 10000, () -> {
			device.announce();
			return !changes.isEmpty();
		});
		// Discovery is unregistered before the checks, so no further packets change the entry.
		discovery.unregister();

		// The event names the index of the stored device that changed.
		assertEquals(index, changes.get(0).index);
		StorageClass entry = DeviceManager.associatedList.get(index).device;
		assertTrue(entry.isLocalReachable());
		assertEquals(device.host(), entry.ip);
		assertEquals(device.port(), entry.port);
		// The entry now holds the announced host and port, and it is a plug that can eject.
		assertTrue(entry.isPlug() && entry.canEject());
	}

	@Test
	public void parserKeepsOnlyValidPackets() throws Exception {
		byte[] packet = device.discoveryPacket();
		StorageClass parsed = ServiceDiscoveryTask.parseServicePacket(packet);
		assertNotNull(parsed);
		assertEquals(device.uuid(), parsed.uuid);
		assertEquals(device.deviceName(), parsed.name);
		assertEquals(7, parsed.model);
		assertTrue(parsed.isPlug());

		// a model other than 7, 9 or 10 (big-endian u16 at offset 190) is dropped
		byte[] otherModel = packet.clone();
		// Bytes 0 and 5 read big-endian as 0 × 256 + 5 = 5, which is outside the accepted models.
		otherModel[190] = 0;
		otherModel[191] = 5;
		assertNull(ServiceDiscoveryTask.parseServicePacket(otherModel));

		// a wrong marker is dropped
		byte[] otherMarker = packet.clone();
		// Only the first byte changes; the rest of the packet is still valid, so the null comes
		// from the marker alone.
		otherMarker[0] = 'X';
		assertNull(ServiceDiscoveryTask.parseServicePacket(otherMarker));
	}
}
