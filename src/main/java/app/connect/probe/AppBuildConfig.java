package app.connect.probe;

/**
 * The build-constants class handed to the crash reporter. It reads such a class only for the
 * BUILD_CONFIG report field, which the app does not send, so the class holds no members.
 */
public final class AppBuildConfig {
}
