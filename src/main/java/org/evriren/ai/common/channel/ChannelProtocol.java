package org.evriren.ai.common.channel;

import lombok.experimental.UtilityClass;

/**
 * Constants of the tb-ai channeling protocol: the frame type vocabulary and the WebSocket close
 * codes used with it.
 */
@UtilityClass
public class ChannelProtocol {

    /** Protocol version sent in the {@link #HELLO} frame. */
    public static final int VERSION = 1;

    /** WebSocket endpoint path of the channeling endpoint. */
    public static final String WS_PATH = "/api/ws/v1";

    /**
     * Its body is ChannelHello. A version that is not supported is answered with the error code
     * unsupported_version.
     */
    public static final String HELLO = "hello";
    public static final String CHAT_SEND = "chat.send";
    /**
     * Its body is ChatEventPayload, a named client-tool event.
     */
    public static final String CHAT_EVENT = "chat.event";
    /**
     * Its body is TbHttpRequest, a TB REST call for the client to run. tb.response answers it.
     */
    public static final String TB_REQUEST = "tb.request";
    public static final String TB_RESPONSE = "tb.response";
    public static final String TURN_END = "turn.end";
    /** Client abort of an in-flight chat turn. */
    public static final String CANCEL = "cancel";
    /** Reattaches a client to a still-running turn. */
    public static final String CHAT_RESUME = "chat.resume";
    /** Detaches from a turn; a {@link #CHAT_RESUME} may follow on a later connection. */
    public static final String CHAT_DETACH = "chat.detach";

    /**
     * Client capability token for turn resumption ({@link #CHAT_RESUME}). Announced in
     * {@link ChannelHello#capabilities()}.
     */
    public static final String TURN_RESUME_CAPABILITY = "turn.resume";

    /**
     * Its body is ChannelError. It reaches the listener through onFrame, not onProtocolError.
     */
    public static final String ERROR = "error";

    /**
     * These are answered with operation.result, whose body is OperationResult. The
     * dashboard.generate body is DashboardOperationRequest.
     */
    public static final String SOLUTION_INSTALL = "solution.install";
    public static final String SOLUTION_UNINSTALL = "solution.uninstall";
    public static final String DASHBOARD_GENERATE = "dashboard.generate";

    /** Operation reply frame. */
    public static final String OPERATION_RESULT = "operation.result";

    public static final String SOLUTION_START = "solution.start";

    /**
     * Frames that address a whole solution carry SolutionOperationRequest, and frames that address
     * one step carry SolutionStepRequest.
     */
    public static final String SOLUTION_GET = "solution.get";
    public static final String SOLUTION_LIST = "solution.list";
    /** Runs one chat step of a solution. */
    public static final String SOLUTION_CHAT = "solution.chat";
    public static final String SOLUTION_CREATE = "solution.create";
    /** Sets one key of the solution's data. */
    public static final String SOLUTION_DATA_UPDATE = "solution.data.update";
    public static final String SOLUTION_STEP_CLEAR = "solution.step.clear";
    /** Deletes a solution. */
    public static final String SOLUTION_DELETE = "solution.delete";

    /**
     * Frames that target one chat carry ChatOperationRequest, that is, the chat id and the
     * operation's request.
     */
    public static final String CHAT_CREATE = "chat.create";
    public static final String CHAT_UPDATE = "chat.update";
    public static final String CHAT_LIST = "chat.list";
    public static final String CHAT_MESSAGES = "chat.messages";

    /** Deletes a chat. */
    public static final String CHAT_DELETE = "chat.delete";

    /** Resolves a tool-approval gate of an in-flight turn. */
    public static final String TOOL_APPROVAL_RESOLVE = "tool.approval.resolve";

    public static final String USAGE_GET = "usage.get";

    public static final String USER_DATA_DELETE = "user.data.delete";
    public static final String TENANT_DATA_DELETE = "tenant.data.delete";

    /**
     * resource.upload carries the whole file inline as ResourceUploadRequest. Frames that address
     * one resource carry ResourceOperationRequest.
     */
    public static final String RESOURCE_CONFIG = "resource.config";
    public static final String RESOURCE_UPLOAD = "resource.upload";
    public static final String RESOURCE_GET = "resource.get";
    public static final String RESOURCE_DELETE = "resource.delete";

    // WebSocket close codes; 4500 and up are application-specific
    public static final int CLOSE_NORMAL = 1000;
    /**
     * These are standard WebSocket close codes: going away, protocol error and message too big.
     */
    public static final int CLOSE_GOING_AWAY = 1001;
    public static final int CLOSE_PROTOCOL_ERROR = 1002;
    public static final int CLOSE_MESSAGE_TOO_BIG = 1009;
    /**
     * These lie in the 4000 to 4999 range that the WebSocket standard leaves for private use.
     */
    public static final int CLOSE_SESSION_NOT_RELIABLE = 4500;
    public static final int CLOSE_EXCHANGES_ABORTED = 4501;

}
