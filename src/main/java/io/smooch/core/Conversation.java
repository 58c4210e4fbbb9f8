package io.smooch.core;

import android.graphics.Bitmap;
import android.util.Log;

import io.smooch.core.c.d;
import io.smooch.core.c.h;
import io.smooch.core.c.i;
import io.smooch.core.e.g;
import io.smooch.core.service.c;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps one Message per entry of conversationData.b() and sends each event to delegate first, then
 * to uiDelegate.
 */
public class Conversation
{
    public interface Delegate
    {
        /**
         * Called when the unread count changes.
         * @param conversation The conversation that updated
         * @param unreadCount the total number of unread messages
         */
        void onUnreadCountChanged(Conversation conversation, int unreadCount);
        /**
         * Called when messages are received.
         * @param conversation The conversation that updated
         * @param messages new messages
         */
        void onMessagesReceived(Conversation conversation, List<Message> messages);
        /**
         * Called when Smooch is shown.
         */
        void onSmoochShown();
        /**
         * Called when Smooch is hidden.
         */
        void onSmoochHidden();
        /**
         * Called when the upload status of a message is reported.
         * @param message the sent message
         * @param status the message's upload status
         */
        void onMessageSent(Message message, MessageUploadStatus status);
        /**
         * Called when CardSummary is loaded or updated.
         * @param cardSummary data of the card
         */
        void onCardSummaryLoaded(CardSummary cardSummary);
        /**
         * Called when the status of a payment is updated.
         * @param triggerAction action that triggered the payment
         * @param status new payment status
         */
        void onPaymentProcessed(MessageAction triggerAction, PaymentStatus status);
        /**
         * Called when an action is triggered.
         * @param triggerAction the triggered action
         * @return whether the action should also be passed on to the UI delegate
         */
        boolean shouldTriggerAction(MessageAction triggerAction);
        /**
         * Called when the initialization status changes.
         * @param status the new status of the initialization
         */
        void onInitializationStatusChanged(InitializationStatus status);
    }

    private Delegate delegate;
    private Delegate uiDelegate;

    private final c listener = new c()
    {
        @Override
        public void a(int statusCode, i data, Bitmap rawImage, SmoochCallback callback)
        {
            // Without a callback, nothing is built.
            if (callback != null)
            {
                Message message;

                // With no data, an empty-text placeholder holds the raw image and is marked
                // i.a.SendingFailed before the callback gets it.
                if (data != null)
                    message = new Message(data);
                else
                {
                    message = new Message("");
                    message.setImage(rawImage);
                    message.a().a(i.a.SendingFailed);
                }               
                callback.run(new SmoochCallback.Response(statusCode, null, message));
            }
        }

        @Override
        public void a(InitializationStatus status)
        {
            notifyInitializationStatusChanged(status);
        }

        @Override
        public void a(io.smooch.core.c.c cardSummary)
        {
            notifyCardSummaryLoaded(new CardSummary(cardSummary));
        }

        @Override
        public void a(h messageAction, PaymentStatus status)
        {
            notifyPaymentProcessed(new MessageAction(messageAction), status);
        }

        @Override
        public void a(String settingsJson)
        {
            // Resyncs only when settingsJson equals conversationData.a(). A null a() never
            // resyncs.
            if (conversationData.a() != null && conversationData.a().equals(settingsJson))
                syncMessages();
        }

        @Override
        public void a(i messageData)
        {
            Message result = null;

            if (messageData != null)
                for (Message message : messages)
                    if (message.a() == messageData)
                    {
                        result = message;
                        break;
                    }
            if (result != null)
                notifyMessageSent(result);
        }
    };

    private d conversationData;
    private final List<Message> messages = new LinkedList<>();
    private final Object lock = new Object();

    Conversation(d data)
    {
        // Asserts run only with assertions enabled. Otherwise a null data throws at data.b()
        // below.
        assert(data != null);
        assert(data.b() != null);

        this.conversationData = data;

        for (i messageData : data.b())
            messages.add(new Message(messageData));
    }

    private Delegate getDelegate()
    {
        return delegate;
    }

    private Delegate getUiDelegate()
    {
        return uiDelegate;
    }

    c getListener()
    {
        return listener;
    }

    void notifyCardSummaryLoaded(CardSummary cardSummary)
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        if (d != null)
            d.onCardSummaryLoaded(cardSummary);
        if (uiD != null)
            uiD.onCardSummaryLoaded(cardSummary);
    }

    void notifyInitializationStatusChanged(InitializationStatus status)
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        if (d != null)
            d.onInitializationStatusChanged(status);
        if (uiD != null)
            uiD.onInitializationStatusChanged(status);
    }

    void notifyMessageSent(Message muu)
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        if (d != null)
            d.onMessageSent(muu, muu.getUploadStatus());
        if (uiD != null)
            uiD.onMessageSent(muu, muu.getUploadStatus());
    }

    void dispatchTriggerAction(MessageAction messageAction)
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        // uiDelegate is asked only when there is no delegate or the delegate returns true. The
        // uiDelegate's own return value is ignored.
        if (d == null || d.shouldTriggerAction(messageAction))
            if (uiD != null)
                uiD.shouldTriggerAction(messageAction);
    }

    void notifyPaymentProcessed(MessageAction triggerAction, PaymentStatus status)
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        if (d != null)
            d.onPaymentProcessed(triggerAction, status);
        if (uiD != null)
            uiD.onPaymentProcessed(triggerAction, status);
    }

    void setConversationData(d data)
    {
        assert(data != null);

        conversationData = data;
        syncMessages();
    }

    /**
     * Only the tail is scanned. With known [A,B] and data [A,B,C,D], it visits D, then C, stops at
     * B, and reports [C,D]. An unknown entry before a known one is never picked up.
     */
    void syncMessages()
    {
        List<Message> stackOfNew = new LinkedList<>();

        // Walk back from the newest message until one that is already known
        for (ListIterator<i> i = conversationData.b()
                .listIterator(conversationData.b().size()); i.hasPrevious();)
        {
            Message newMessage = new Message(i.previous());

            if (!messages.contains(newMessage))
                stackOfNew.add(0, newMessage);
            else
                break;
        }

        if (!stackOfNew.isEmpty())
        {
            Delegate d = getDelegate();
            Delegate uiD = getUiDelegate();

            // The list is changed outside the lock. The lock only serialises the delegate
            // callbacks here, in markAsRead and in markAllAsRead.
            messages.addAll(stackOfNew);

            synchronized (lock)
            {
                if (d != null)
                {
                    d.onMessagesReceived(this, stackOfNew);
                    d.onUnreadCountChanged(this, getUnreadCount());
                }
                if (uiD != null)
                {
                    uiD.onMessagesReceived(this, stackOfNew);
                    uiD.onUnreadCountChanged(this, getUnreadCount());
                }
            }
        }
    }

    void notifySmoochShown()
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        if (d != null)
            d.onSmoochShown();
        if (uiD != null)
            uiD.onSmoochShown();
    }

    void notifySmoochHidden()
    {
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        if (d != null)
            d.onSmoochHidden();
        if (uiD != null)
            uiD.onSmoochHidden();
    }

    public List<Message> getMessages()
    {
        // This is a read-only view, so it reflects later additions and removals.
        return Collections.unmodifiableList(messages);
    }

    /**
     * Counts over conversationData.b(), not messages. StatusNotificationShown counts as unread
     * too.
     */
    public int getUnreadCount()
    {
        int unread = 0;

        for (i muu : conversationData.b())
        {
            i.a status = muu.i();

            if (status == i.a.StatusUnread || status == i.a.StatusNotificationShown)
                ++unread;
        }
        return unread;
    }

    /**
     * Loads the card summary.
     */
    public void loadCardSummary()
    {
        b_2 smooch = Smooch.a();
        if (smooch != null)
            smooch.k();
    }

    /**
     * Marks as read the messages in this conversation.
     */
    public void markAllAsRead()
    {
        b_2 smooch = Smooch.a();
        Delegate d = getDelegate();
        Delegate uiD = getUiDelegate();

        // Statuses are flipped before notifying, so the count sent below is expected to be 0.
        for (i muu : conversationData.b())
        {
            i.a status = muu.i();

            if (status == i.a.StatusUnread || status == i.a.StatusNotificationShown)
                muu.a(i.a.StatusRead);
        }

        if (smooch != null)
        {
            smooch.i();
            smooch.l();
        }
        synchronized (lock)
        {
            int unreadCount = getUnreadCount();
            if (d != null)
            {
                assert(unreadCount == 0);
                d.onUnreadCountChanged(this, unreadCount);
            }
            if (uiD != null)
            {
                assert(unreadCount == 0);
                uiD.onUnreadCountChanged(this, unreadCount);
            }
        }
    }

    /**
     * Marks as read a message in this conversation.
     * @param message The message to mark as read
     */
    public void markAsRead(Message message)
    {
        // Does nothing when the message is not in this conversation or is already read.
        if (messages.contains(message) && !message.isRead())
        {
            b_2 smooch = Smooch.a();
            Delegate d = getDelegate();
            Delegate uiD = getUiDelegate();

            message.a().a(i.a.StatusRead);

            if (smooch != null)
                smooch.i();
            synchronized (lock)
            {
                if (d != null)
                    d.onUnreadCountChanged(this, getUnreadCount());
                if (uiD != null)
                    uiD.onUnreadCountChanged(this, getUnreadCount());
            }
        }
    }

    /**
     * Sends a postback for the given action.
     * @param action the action whose postback is sent
     * @param callback callback receiving the response
     */
    public void postback(MessageAction action, SmoochCallback callback)
    {
        b_2 smooch = Smooch.a();
        if (smooch != null)
            smooch.a(action.a(), callback);
    }

    /**
     * Processes the payment of an action
     * @param creditCard Card for the credit card to be processed
     * @param action The MessageAction which initiated the payment request
     */
    public void processPayment(CreditCard creditCard, MessageAction action)
    {
        b_2 smooch = Smooch.a();
        if (smooch != null)
            smooch.a(creditCard, action.a());
    }

    /**
     * Resends the text of a message whose upload failed, as a new message.
     * @param message the failed message
     * @return the new message, or null if the given message did not fail
     */
    public Message retryMessage(Message message)
    {
        Message retried = null;

        // A retry builds a new Message from the text only. If that text is empty, sendMessage
        // ignores it, yet it is still returned and the failed entry is already gone from both
        // lists.
        if (message.getUploadStatus() != MessageUploadStatus.Failed)
            Log.w("Conversation", "Tried to retry a message that did not fail.");
        else
        {
            conversationData.b().remove(message.a());
            messages.remove(message);
            retried = new Message(message.getText());
            sendMessage(retried);
        }
        return retried;
    }

    /**
     * Send a message to the Smooch server.
     * Messages that are not unsent or whose text is empty are ignored.
     * @param message the message to send
     */
    public void sendMessage(Message message)
    {
        b_2 smooch = Smooch.a();

        // Checks run in order: status, then blank text, then instance. With no Smooch instance,
        // nothing is added and nothing is logged.
        if (message.getUploadStatus() != MessageUploadStatus.Unsent)
            Log.w("Conversation", "Ignoring a message with upload status different from MessageUploadStatus.Unsent");
        else if (g.a(message.getText()) || message.getText().trim().isEmpty())
            Log.w("Conversation", "Ignoring a message with no text");
        else if (smooch != null)
        {
            // Both lists get the entry so messages stays aligned with conversationData.b(), which
            // syncMessages and getUnreadCount read.
            conversationData.b().add(message.a());
            messages.add(message);
            smooch.a(message.a());
        }
    }

    /**
     * You will be notified through that delegate of any change in the conversation
     * @param newDelegate the Delegate to set
     */
    public void setDelegate(Delegate newDelegate)
    {
        // Passing null stops notifications to this delegate.
        delegate = newDelegate;
    }

    /**
     * Sets a second delegate that receives the same notifications.
     * @param newDelegate the Delegate to set
     */
    public void setSmoochUIDelegate(Delegate newDelegate)
    {
        uiDelegate = newDelegate;
    }

    /**
     * Notifies the delegates that Smooch was hidden.
     */
    public void smoochHidden()
    {
        notifySmoochHidden();
    }

    /**
     * Notifies the delegates that Smooch was shown.
     */
    public void smoochShown()
    {
        notifySmoochShown();
    }

    /**
     * Notifies to take action following a button tap.
     * @param action The MessageAction which initiated the trigger request
     */
    public void triggerAction(MessageAction action)
    {
        dispatchTriggerAction(action);
    }

    /**
     * Uploads an image.
     * @param image the image to upload
     * @param callback a callback which receives the resulting Message
     */
    public void uploadImage(Bitmap image, SmoochCallback callback)
    {
        b_2 smooch = Smooch.a();
        if (smooch != null)
            smooch.a(image, callback);
    }
}
