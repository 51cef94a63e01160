package hu.drareto.smsclient.service.mcp.connection.tools

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Tool

/**
 * A tool that ConnectionMcpServer registers on the MCP server under tool.name.
 */
interface McpTool {
    val tool: Tool

    suspend fun handleToolCall(connection: ClientConnection, request: CallToolRequest): CallToolResult
}
