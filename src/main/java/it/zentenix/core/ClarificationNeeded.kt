/*
 * An exception whose message is the question it carries.
 */
package it.zentenix.core

class ClarificationNeeded(val question: String) : Exception(question)
