/*
 * Declares one empty public class with no fields or methods.
 */
package hu.drareto.smsclient;

/**
 * Only the implicit no-argument constructor exists, so instances hold no state.
 */
public class DataBindingTriggerClass {
}
