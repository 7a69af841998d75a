package org.evriren.ai.common.data.chat;

/**
 * Chat kinds; the empty parentheses mean the constants carry no data.
 */
public enum ChatType {

    GENERIC(),

    SOLUTION_BUILDER();

}
