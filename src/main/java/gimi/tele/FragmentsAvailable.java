/*
 * Names the two tabs that LinphoneActivity.selectMenu can mark as selected.
 */
package gimi.tele;

public enum FragmentsAvailable {
	SETTINGS,
	RECHARGE;
}
