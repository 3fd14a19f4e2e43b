// Stand-in for Flutter's embedding, which no registry here serves: only what MainActivity uses,
// plus invokeMethod, the Dart side's way to send a call on a named channel.
package io.flutter.plugin.common

/** Carries the calls between the Dart side and the handlers set on each channel's name. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What Dart's invokeMethod does: the handler's reply, or an exception when the call is
     *  not implemented (no handler on the channel, or it said so). */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        var answered = false
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; answered = true }
            override fun notImplemented() {}
        })
        if (!answered) throw UnsupportedOperationException("not implemented: $channel $method")
        return reply
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
