/*
 * Hilt bindings for the app-wide objects: auth, the cloud API, purchase verification, the
 * websocket manager, the end-to-end key store and codec, and the Room database with its DAOs.
 * Dagger wires them through provider parameters. E2EKeyStore feeds E2ECodec, and both feed
 * QuanemexCloudAPI together with SupabaseAuth. The database feeds the two DAO providers. Every
 * provider except the two DAO ones is scoped to SingletonComponent, so each of those objects is
 * created once per application process and then shared.
 */
package com.belmevo.app.di

import android.content.Context

import androidx.room.Room

import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.MIGRATION_1_2
import com.belmevo.app.data.local.MIGRATION_2_3
import com.belmevo.app.data.local.MIGRATION_3_4
import com.belmevo.app.data.local.MIGRATION_4_5
import com.belmevo.app.data.local.MIGRATION_5_6
import com.belmevo.app.data.local.MIGRATION_6_7
import com.belmevo.app.data.local.MIGRATION_7_8
import com.belmevo.app.data.local.MIGRATION_8_9
import com.belmevo.app.data.local.MIGRATION_9_10
import com.belmevo.app.data.local.MediaCacheRepository
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.GooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.QuanemexCloudGooglePlayPurchaseVerifier
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.websocket.UnifiedWSManager

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * SupabaseAuth and E2EKeyStore both receive the AccountSubscriptionStore from the graph, so
     * they read account state from the same source.
     */
    @Provides
    @Singleton
    fun provideSupabaseAuth(
        @ApplicationContext context: Context,
        subscriptions: AccountSubscriptionStore,
    ): SupabaseAuth =
        SupabaseAuth(context, subscriptions)

    /**
     * Asking for the API first builds the SupabaseAuth, E2EKeyStore and E2ECodec singletons from
     * this module. Dagger rejects the graph at compile time if any of these parameters has no
     * binding.
     */
    @Provides
    @Singleton
    fun provideQuanemexCloudAPI(
        @ApplicationContext context: Context,
        auth: SupabaseAuth,
        preferencesManager: PreferencesManager,
        e2eKeyStore: E2EKeyStore,
        e2eCodec: E2ECodec,
        workDevices: AgentWorkDeviceStore,
        mediaCache: MediaCacheRepository,
    ): QuanemexCloudAPI =
        QuanemexCloudAPI(context, auth, preferencesManager, e2eKeyStore, e2eCodec, workDevices, mediaCache)

    /**
     * Purchase verification goes through the same QuanemexCloudAPI singleton, so it shares its auth
     * and keys.
     */
    @Provides
    @Singleton
    fun provideGooglePlayPurchaseVerifier(
        api: QuanemexCloudAPI,
    ): GooglePlayPurchaseVerifier =
        QuanemexCloudGooglePlayPurchaseVerifier(api)

    /**
     * The ChatMessageDao passed in comes from the unscoped provider below, which reads it from the
     * singleton database.
     */
    @Provides
    @Singleton
    fun provideUnifiedWSManager(
        preferencesManager: PreferencesManager,
        chatMessageDao: ChatMessageDao,
        subscriptions: SubscriptionRepository,
        networkMonitor: NetworkMonitor,
    ): UnifiedWSManager =
        UnifiedWSManager(preferencesManager, chatMessageDao, subscriptions, networkMonitor)

    /**
     * Built before both E2ECodec and QuanemexCloudAPI, which take this same instance.
     */
    @Provides
    @Singleton
    fun provideE2EKeyStore(
        @ApplicationContext context: Context,
        accounts: AccountSubscriptionStore,
    ): E2EKeyStore =
        E2EKeyStore(context, accounts)

    /**
     * The lambda reads e2eProtectionRequired each time the codec calls it instead of capturing the
     * value once, so the singleton codec sees later changes to that preference.
     */
    @Provides
    @Singleton
    fun provideE2ECodec(
        keyStore: E2EKeyStore,
        preferencesManager: PreferencesManager,
    ): E2ECodec =
        E2ECodec(keyStore) { preferencesManager.e2eProtectionRequired }

    /**
     * Migrations must form an unbroken chain up to the current version. Without a fallback, Room
     * refuses to open an older database if a step is missing. Renaming "belmevo.db" would open a
     * new, empty database and leave the old file behind.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): QuanemexDatabase =
        Room.databaseBuilder(
            context,
            QuanemexDatabase::class.java,
            "belmevo.db",
        ).addMigrations(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9,
            MIGRATION_9_10,
        ).build()

    /**
     * Unscoped, so each injection site calls chatMessageDao() on the one singleton database rather
     * than the graph holding its own DAO instance.
     */
    @Provides
    fun provideChatMessageDao(database: QuanemexDatabase): ChatMessageDao =
        database.chatMessageDao()

    /**
     * Unscoped for the same reason as the chat DAO, always backed by the singleton database.
     */
    @Provides
    fun provideVoiceRecordingDao(database: QuanemexDatabase): VoiceRecordingDao =
        database.voiceRecordingDao()
}
