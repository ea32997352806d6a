/* STAND-IN for a renamed library internal used only by FeedbackSupport: a registry entry */
package com.google.common.util.concurrent;

public interface E_2 {
}
