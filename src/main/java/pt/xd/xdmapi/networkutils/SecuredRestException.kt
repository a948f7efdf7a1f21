package pt.xd.xdmapi.networkutils

import java.io.IOException

/**
 * The OAuth token for the MyXD services could not be obtained. An IOException, so OkHttp passes it
 * from the interceptor to the caller of the request.
 */
class SecuredRestException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
