package unnamed;

/**
 * Common type of the group values that ResponseParser keeps: a ParamList or a SettingsStore.
 */
public abstract class Marker {
}
