package belsatec.imodule;

/**
 * Identifies IRxCommands that may be registered to the application.
 * Enums may be used to represent related groups of commands.
 *
 */
public interface IRxCommandKey {}
