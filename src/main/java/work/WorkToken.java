package work;

// Identifica un arranque de trabajo que luego se puede parar.
public final class WorkToken {
}
