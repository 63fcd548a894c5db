/*
 * Orders chat messages oldest first by createdAt, and compareValues ranks a null value before any
 * non-null one.
 */
package com.belnorex.fishing.ui.screens

import com.belnorex.fishing.data.ChatMessage
import java.util.Comparator
import kotlin.comparisons.compareValues

class CreatedAtComparator<T> : Comparator<ChatMessage> {
  override fun compare(
    a: ChatMessage,
    b: ChatMessage,
  ): Int {
    return compareValues(a.createdAt, b.createdAt)
  }
}
