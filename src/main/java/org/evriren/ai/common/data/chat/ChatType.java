/*
 * Defines an enum with two constants, GENERIC and SOLUTION_BUILDER, for categorizing chats.
 */
package org.evriren.ai.common.data.chat;

/**
 * Chat kinds.
 */
public enum ChatType {

    GENERIC,

    SOLUTION_BUILDER

}
