/*
 * Turns GATT constants into text: a service type becomes one name, and permission or property bit
 * masks become the names of the flags they contain, joined by "|". Each flag table runs parallel
 * to a name table, index for index, and flagNames walks both together, so a flag added to a table
 * needs its name at the same position. Descriptor permissions reuse the characteristic permission
 * names, because both tables list the same eight permissions in the same order.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * Names of the GATT constants in an int, for logs.
 */
public class Utils {

	/**
	 * Position i here matches CHAR_PERMISSION_NAMES[i] and DESC_PERMISSIONS[i].
	 */
	private static final int[] CHAR_PERMISSIONS = {
			BluetoothGattCharacteristic.PERMISSION_READ,
			BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
			BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
			BluetoothGattCharacteristic.PERMISSION_WRITE,
			BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
			BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
			BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED,
			BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM };
	private static final String[] CHAR_PERMISSION_NAMES = { "READ", "READ_ENCRYPTED",
			"READ_ENCRYPTED_MITM", "WRITE", "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM",
			"WRITE_SIGNED", "WRITE_SIGNED_MITM" };

	/**
	 * Position i matches CHAR_PROPERTY_NAMES[i]; names come out in this table's order, not in the
	 * order the bits were combined.
	 */
	private static final int[] CHAR_PROPERTIES = {
			BluetoothGattCharacteristic.PROPERTY_BROADCAST,
			BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
			BluetoothGattCharacteristic.PROPERTY_WRITE,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PROPERTY_INDICATE,
			BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
			BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS };
	private static final String[] CHAR_PROPERTY_NAMES = { "BROADCAST", "READ",
			"WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS" };

	private static final int[] DESC_PERMISSIONS = {
			BluetoothGattDescriptor.PERMISSION_READ,
			BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED,
			BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM,
			BluetoothGattDescriptor.PERMISSION_WRITE,
			BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED,
			BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM,
			BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED,
			BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM };

	/**
	 * Any other value, including a combination of both types, gives "UNKNOWN".
	 */
	public static String getServiceType(int type) {
		switch (type) {
		case BluetoothGattService.SERVICE_TYPE_PRIMARY:
			return "PRIMARY";
		case BluetoothGattService.SERVICE_TYPE_SECONDARY:
			return "SECONDARY";
		default:
			return "UNKNOWN";
		}
	}

	public static String getCharPermission(int permission) {
		return flagNames(permission, CHAR_PERMISSIONS, CHAR_PERMISSION_NAMES);
	}

	public static String getCharPropertie(int property) {
		return flagNames(property, CHAR_PROPERTIES, CHAR_PROPERTY_NAMES);
	}

	public static String getDescPermission(int permission) {
		return flagNames(permission, DESC_PERMISSIONS, CHAR_PERMISSION_NAMES);
	}

	// The names of the flags set in value, joined by "|"; "" when none is set.
	private static String flagNames(int value, int[] flags, String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < flags.length; i++) {
			// A flag is named when any of its bits is set. For example, PROPERTY_NOTIFY |
			// PROPERTY_READ yields "READ|NOTIFY", bits not in the table are ignored, and 0 yields
			// "".
			if ((value & flags[i]) != 0) {
				// The separator goes only between names, so there is no leading or trailing "|".
				if (sb.length() > 0) {
					sb.append('|');
				}
				sb.append(names[i]);
			}
		}
		return sb.toString();
	}
}
