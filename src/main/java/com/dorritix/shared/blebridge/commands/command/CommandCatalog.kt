/*
 * Empty marker interface that command catalogs such as CompanionCatalog extend.
 */
package com.dorritix.shared.blebridge.commands.command

interface CommandCatalog
