# The handler table at address 0 (word 0: main, then the handlers that events call), and the syscall stubs:
# each homes its arguments at 0..12($sp), calls the VM with its number in $v0, and answers the word at 0($sp).
        .set noreorder
        .section .table, "aw"
        .globl table
table:  .word main
        .space 508
        .text
        .macro sys name, number
        .globl \name
\name:  sw $a0, 0($sp)
        sw $a1, 4($sp)
        sw $a2, 8($sp)
        sw $a3, 12($sp)
        li $v0, \number
        syscall
        jr $ra
        lw $v0, 0($sp)
        .endm
        sys setHandlers, 0
        sys timer, 3
        sys flush, 20
        sys drawImage, 35
        sys drawString, 41
        sys fillRect, 44
        sys setColor, 62
        sys imageInfo, 70
        sys ninePatchInfo, 80
        sys animationInfo, 81
        sys ninePatchFrame, 84
        sys drawText, 85
        sys mediaInfo, 110
        sys play, 111
        sys sprintf, 19
