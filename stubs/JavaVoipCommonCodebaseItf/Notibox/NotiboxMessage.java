/*
 * Stands in for the provider's native VoIP engine, which can't be had here.
 * A message of the notification box (notibox), as the engine keeps it.
 */
package JavaVoipCommonCodebaseItf.Notibox;

public class NotiboxMessage {

    public long m_MessageStatusCreatedTimestamp;
    public int m_MessageSatusID;
    public String m_MessageContent;
    public long m_ReceivedTimestamp;
    public int m_OutboxStatus;
    public String m_UserName;
    public boolean m_bSelected;

    public NotiboxMessage(long messageStatusCreatedTimestamp, int messageStatusId, String messageContent,
                          long receivedTimestamp, int outboxStatus, String userName) {
        m_MessageStatusCreatedTimestamp = messageStatusCreatedTimestamp;
        m_MessageSatusID = messageStatusId;
        m_MessageContent = messageContent;
        m_ReceivedTimestamp = receivedTimestamp;
        m_OutboxStatus = outboxStatus;
        m_UserName = userName;
    }
}
