package app.game;

/**
 * Empty class with no fields or methods, so it carries no behaviour.
 */
public final class Spacer
{
}
