/*
 * Lazily created singleton that sends, receives and deletes SQS messages, with queues addressed by
 * name. The constructor reads the analytics access and secret keys and builds the AWS client only
 * when both keys are non-null and non-empty. Without a client every operation does nothing: send
 * and delete do nothing, receive returns null, and URL lookup returns "". Each operation first
 * resolves the queue name to its URL with a separate GetQueueUrl request.
 */
package org.sydetro.lib.bookshelf.aws.message;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import java.util.List;

import org.sydetro.lib.bookshelf.aws.AWSClientBase;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;

public class SQSClient extends AWSClientBase {

	private static SQSClient g_instance = null;
	/**
	 * Stays null when credentials are missing; each method checks it before making a network call.
	 */
	private AmazonSQSClient m_amazonSQSClient = null;
	
	private SQSClient()
	{
		initSQSClient();
	}
	
	private void initSQSClient()
	{
		String v_accessKey = getAccessKey("analytics_access_key");
		String v_secretKey = getSecretKey("analytics_secret_key");
	    
		if ((v_accessKey != null && v_secretKey != null) && 
			(v_accessKey.isEmpty() == false && v_secretKey.isEmpty() == false))
		{
			AWSCredentials v_credentials = new BasicAWSCredentials(v_accessKey, v_secretKey);
			m_amazonSQSClient = new AmazonSQSClient(v_credentials);
			String v_endpoint = LBConfigurationHandler.sharedInstance().getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "sqsEndpoint");
			// Uses the sqsEndpoint configuration property and falls back to the us-east-1 host
			// when the property is absent.
			m_amazonSQSClient.setEndpoint(v_endpoint != null ? v_endpoint : "sqs.us-east-1.amazonaws.com");
		}
	}	
	
	public static SQSClient sharedInstance()
	{
		if (g_instance == null)
		{
			g_instance = new SQSClient();
		}
		
		return g_instance;
	}	
	
	
	/**
	 * Declared by the base class; all setup happens in the constructor instead.
	 */
	@Override
	public void init() 
	{
		
	}
	
	private String getQueueUrl(String p_queueName)
	{
		GetQueueUrlRequest v_queueUrlRequest = new GetQueueUrlRequest(p_queueName);

	    // Returns "" without a network call when there is no client.
	    return ((m_amazonSQSClient == null) ? "" : m_amazonSQSClient.getQueueUrl(v_queueUrlRequest).getQueueUrl());
	}
	
	public List<Message> getMessagesFromQueue(String p_queue)
	{
		// Asks for at most 10 messages per call, the SQS per-request maximum.
		ReceiveMessageRequest receiveRequest = new ReceiveMessageRequest().withQueueUrl(getQueueUrl(p_queue)).withMaxNumberOfMessages(10);
		// Callers must handle null, which is returned instead of an empty list when no client
		// exists.
		return ((m_amazonSQSClient == null) ? null : m_amazonSQSClient.receiveMessage(receiveRequest).getMessages());
	}
	
	public void deleteMessage(String p_queue, String p_receipt)
	{
		if (m_amazonSQSClient != null)
		{
			// The receipt handle from a received message tells SQS which delivery to delete.
			m_amazonSQSClient.deleteMessage(new DeleteMessageRequest(getQueueUrl(p_queue), p_receipt));	
		}
	}
	
	public void sendMessage(String p_queue, String p_message)
	{
		if (m_amazonSQSClient != null)
		{
			m_amazonSQSClient.sendMessage(new SendMessageRequest(getQueueUrl(p_queue), p_message));
		}
	}
}
