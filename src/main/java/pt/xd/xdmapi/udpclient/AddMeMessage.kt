/*
 * Base AddMe message that carries a Base64 Gson server identifier and is built for sending.
 * Subclasses can change the message tag through messageIdentifier and can run code through the
 * hook after both the tag and SERVERIDENTIFIER are written, but before the message is added to the
 * DeliverableMessage.
 */
package pt.xd.xdmapi.udpclient

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

open class AddMeMessage : INetworkMessage {
	open var identifier: MobileServerIdentifier? = null
	private lateinit var messageString: String

	constructor() {}
	constructor(identifier: MobileServerIdentifier) {
		this.identifier = identifier
	}

	override fun toMessageString(): String { return messageString }

	override fun makeDeliverable(): DeliverableMessage {
		val m = DeliverableMessage()
		// Reads the overridable property, so a subclass tag replaces ADDME here.
		messageString = NetworkMessageUtils.identifyMessage(messageIdentifier)
		messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, Base64.encode(Gson().toJson(identifier).toByteArray(), Base64.DEFAULT).toString(charset = Charsets.UTF_8))
		injectionPointMakeDeliverableBeforeAddMessage()
		// The registered class is always AddMeMessage, even when this is a subclass instance.
		m.addMessage(AddMeMessage::class.java, this)
		return m
	}

	open fun injectionPointMakeDeliverableBeforeAddMessage(){}

	open val messageIdentifier:String get() { return Grammar.IDENTIFIER }

	override fun parseMessage(messageToParse: String): INetworkMessage {
		return AddMeMessage()
	}

	object Grammar {
		const val IDENTIFIER = "ADDME"
		const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
	}

	companion object {
		fun parse(networkMessage: String): AddMeMessage {
			return AddMeMessage().parseMessage(networkMessage) as AddMeMessage
		}
	}
}
