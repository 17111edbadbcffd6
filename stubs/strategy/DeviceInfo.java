// Stand-in for the platform UI library's action-bar strategy (not served by any registry): the device a strategy
// lays the bar out for; the strategies here do not look at it.
package strategy;

public class DeviceInfo {
}
