/*
 * Lets a command catalog keep all its actions in one list while handing each one back under its
 * own type.
 */
package com.dorritix.shared.blebridge.commands.command

/**
 * A handle on one command of a catalog.
 */
interface Action<T : Command<*>> {
    val command: T
}

abstract class ActionImpl<T : Command<*>>(override val command: T) : Action<T>

/**
 * Keeps every action that a catalog implementation registers, in registration order.
 */
abstract class ActionBase<A : Action<*>> {
    private val registered = mutableListOf<A>()
    val actions: List<A> get() = registered

    /**
     * Registers [action] as one of this catalog's actions and hands it back as the type that the
     * catalog exposes.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <Base : A, T : Base> register(action: Base): T {
        // Duplicates are kept. The cast to T is unchecked, so T must be a type that the action
        // really has.
        registered += action
        return action as T
    }
}
