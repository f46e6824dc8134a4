package com.zenlalio.cocoprin.function.index;

/**
 * Callback run once the attention overlay is confirmed. It is a Runnable under a dedicated name.
 */
interface TopActivity$OnAttentionDismissed extends Runnable
{
}
