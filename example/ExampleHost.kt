/*
 * The host app's part, the way an app that embeds the chat library does it: it starts the
 * backend stand-in from stubs/backend (in a real app the backend is already there), configures the
 * library against it, sets the user's prefill fields and opens the chat.
 */
package example

import android.content.Context
import chatbackend.ChatBackend
import com.evdevex.bolddeskandroidchatSDK.BoldDeskChatSDK

object ExampleHost {
    fun start(context: Context): ChatBackend {
        val backend = ChatBackend()
        val brandUrl = backend.start()
        BoldDeskChatSDK.configure(context, backend.appToken, brandUrl)
        BoldDeskChatSDK.setPrefillFields(name = "Alex Example", email = "alex@example.com", phoneNumber = "+15550100")
        BoldDeskChatSDK.showChat(context)
        return backend
    }
}
