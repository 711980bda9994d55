package com.synedor.goblin

import kotlinx.serialization.Serializable

/**
 * 统计数据类
 * 
 * @property txBps 发送字节每秒
 * @property rxBps 接收字节每秒
 * @property avgTxBps 平均发送字节每秒
 * @property avgRxBps 平均接收字节每秒
 * @property loss 当前丢包率
 * @property totalLoss 总丢包率
 * @property drop 当前丢弃率
 * @property totalDrop 总丢弃率
 * @property bandwidthMbps 带宽（Mbps）
 */
@Serializable
data class StatisticsData(
    val txBps: Long = 0,
    val rxBps: Long = 0,
    val avgTxBps: Double = 0.0,
    val avgRxBps: Double = 0.0,
    val loss: Double = 0.0,
    val totalLoss: Double = 0.0,
    val drop: Double = 0.0,
    val totalDrop: Double = 0.0,
    val bandwidthMbps: Double = 0.0
)
