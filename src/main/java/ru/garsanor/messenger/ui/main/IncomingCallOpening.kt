/*
 * Declares an empty public class that has no members or state.
 */
package ru.garsanor.messenger.ui.main

class IncomingCallOpening
