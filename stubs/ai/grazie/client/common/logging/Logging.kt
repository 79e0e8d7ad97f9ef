// Stand-in for the platform's request logging: it logs nothing and runs the block.
package ai.grazie.client.common.logging

inline fun <T> withAnnotationsLog(block: () -> T): T = block()
