package com.renratia.tracking

/**
 * Marks an activity whose time on screen AnalyticsSessionTracker measures.
 */
interface SessionTrackedActivity
