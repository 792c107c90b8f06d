// Stands for the VK SDK's request parameters (VKParameters), kept under the shrunk name its caller writes.
package com.vk.sdk.api;

import java.util.HashMap;

public class c_2 extends HashMap<String, Object> {
}
