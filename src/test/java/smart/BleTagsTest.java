package smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import smart.busprovider.ManageDevices;

public class BleTagsTest extends AppTestBase {

  @Test
  public void j35TagRegistryKeepsTagsAndStatus() {
    ManageDevices.addNewDevice("AA:BB:CC:DD:EE:01", app);
    ManageDevices.setStatusToConnected("AA:BB:CC:DD:EE:01", app);
    assertTrue(ManageDevices.isValidDevice("AA:BB:CC:DD:EE:01", app));
    assertEquals(ManageDevices.CONNECTED, ManageDevices.getValidDeviceList(app).get("AA:BB:CC:DD:EE:01"));
    ManageDevices.removeDevice("AA:BB:CC:DD:EE:01", app);
    assertFalse(ManageDevices.isValidDevice("AA:BB:CC:DD:EE:01", app));
  }
}
