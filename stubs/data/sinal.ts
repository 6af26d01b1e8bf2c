stand-in: poucos bytes no lugar de um sinal de video
