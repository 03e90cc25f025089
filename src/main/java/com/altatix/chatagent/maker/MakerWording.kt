package com.altatix.chatagent.maker

/**
 * What an agent run says to its model beside the task: the answer to a read once the reading
 * budget is spent, the note before the last round with tools, and the call for the final answer.
 */
data class MakerWording(
    val name: String,
    val budgetSpent: String,
    val lastRound: String,
    val finalAnswer: String,
)
