package info.velvara.app.data.repo

/** High-level native socket.io connection state. */
enum class SocketState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
