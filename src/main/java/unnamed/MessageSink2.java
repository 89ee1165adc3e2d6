package unnamed;

/**
 * Receiver of the outcome of the profile job: the profile data read back, or the error text.
 */
public interface MessageSink2 {
    public void deliver(String message);

    public void deliver(ProfileSettings settings);
}
